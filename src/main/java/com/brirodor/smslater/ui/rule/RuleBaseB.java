/*
 * Empty abstract base type with no members or state.
 */
package com.brirodor.smslater.ui.rule;

public abstract class RuleBaseB {
}
