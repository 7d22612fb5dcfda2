/*
 * Plans which send targets a timing rule run should cover, reusing records from an earlier
 * execution when continuing. buildPlan splits the rule's targets into distinct space-separated
 * tokens. In RESTART mode no record is reused, while in CONTINUE mode a status-2 record always
 * wins and a status-4 record only fills an empty slot. For rule type 8, kept records whose own
 * target lists overlap the rule are reused whole and the uncovered tokens become one new status-0
 * record, so newTargetCount is 0 or 1. For other types each rule target gets its kept record or a
 * new one: targets "a b c" with a kept status-2 record for "a" give three plans and newTargetCount
 * 2.
 */
package com.brirodor.smslater.utils;

import com.brirodor.smslater.domain.TimingExecutionTarget;
import com.brirodor.smslater.domain.TimingRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TimingRuleResumePlanner {
    public enum Mode { CONTINUE, RESTART }
    /**
     * Result of buildPlan: the records in plan order, the target text, and how many records are
     * new. For type 8 the text lists only the uncovered targets.
     */
    public static final class ResumePlan {
        public final List<TimingExecutionTarget> targets;
        public final String targetsText;
        public final int newTargetCount;
        ResumePlan(List<TimingExecutionTarget> targets,String targetsText,int newTargetCount){this.targets=targets;this.targetsText=targetsText;this.newTargetCount=newTargetCount;}
    }
    private TimingRuleResumePlanner(){}
    /**
     * Joins with single spaces and adds no trailing space; an empty iterable gives an empty
     * string.
     */
    public static String joinWithSpaces(Iterable<String> values){StringBuilder out=new StringBuilder();for(String value:values){if(out.length()>0)out.append(' ');out.append(value);}return out.toString();}
    // In CONTINUE mode the latest status-2/4 record is kept per target; a status-0/3 record drops a kept status-4 record.
    public static ResumePlan buildPlan(TimingRule rule,List<TimingExecutionTarget> targets,Mode mode){List<String> ruleTargets=splitTargets(rule.getSendTargetListJson());Map<String,TimingExecutionTarget> latest=new LinkedHashMap<>();if(mode==Mode.CONTINUE){for(TimingExecutionTarget target:targets){int status=target.status;if(status==0||status==3){TimingExecutionTarget previous=latest.get(target.target);if(previous!=null&&previous.status==4)latest.remove(target.target);}else if((status==2||status==4)&&(latest.get(target.target)==null||status==2))latest.put(target.target,target);}}List<TimingExecutionTarget> plans=new ArrayList<>();int newCount=0;if(rule.getType()==8){Set<String> covered=new LinkedHashSet<>();for(TimingExecutionTarget target:latest.values()){List<String> split=splitTargets(target.target);if(!Collections.disjoint(split,ruleTargets)){plans.add(target);covered.addAll(split);}}List<String> remaining=new ArrayList<>(ruleTargets);remaining.removeAll(covered);String remainingText=joinWithSpaces(remaining);if(!remaining.isEmpty()){plans.add(new TimingExecutionTarget(remainingText,0,0L));newCount=1;}return new ResumePlan(plans,remainingText,newCount);}for(String target:ruleTargets){TimingExecutionTarget plan=latest.get(target);if(plan==null){plan=new TimingExecutionTarget(target,0,0L);newCount++;}plans.add(plan);}return new ResumePlan(plans,joinWithSpaces(ruleTargets),newCount);}
    /**
     * Null or blank input gives an empty list. Tokens split on any run of whitespace, and
     * duplicates are dropped after their first use, so " b a b " gives [b, a].
     */
    public static List<String> splitTargets(String json){if(json==null||json.trim().isEmpty())return new ArrayList<>();return new ArrayList<>(new LinkedHashSet<>(Arrays.asList(json.trim().split("\\s+"))));}
}
