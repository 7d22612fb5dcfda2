package app.ui;

import androidx.fragment.app.Fragment;

/**
 * Abstract, so it is only used through subclasses; it adds nothing to Fragment.
 */
public abstract class BaseFragment extends Fragment {
}
