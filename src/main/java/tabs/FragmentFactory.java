package tabs;

import android.util.SparseArray;

import com.brirodor.smslater.R;
import com.brirodor.smslater.ui.main.rules.RulesFragment;

import java.util.Arrays;
import java.util.List;

import app.timing.TimingLogFragment;
import app.ui.BaseFragment;
import app.vip.VipFragment;

/**
 * The tabs of MainActivity's bottom navigation, in the order of its menu (res/menu/menu_main_tabs):
 * the run logs, the timing rules (index 1, the home tab) and the VIP page. One fragment is kept
 * per tab.
 */
public class FragmentFactory {
    private final List<Integer> itemIds = Arrays.asList(R.id.rb_search, R.id.rb_rules, R.id.rb_vip);
    private final SparseArray<BaseFragment> fragments = new SparseArray<>();

    public List<Integer> getItemIds() {
        return itemIds;
    }

    /**
     * Returns null for an id that is not a tab.
     */
    public BaseFragment getFragment(int itemId) {
        BaseFragment fragment = fragments.get(itemId);
        if (fragment != null) {
            return fragment;
        }
        if (itemId == R.id.rb_search) {
            fragment = TimingLogFragment.newInstance();
        } else if (itemId == R.id.rb_rules) {
            fragment = RulesFragment.newInstance();
        } else if (itemId == R.id.rb_vip) {
            fragment = VipFragment.newInstance();
        } else {
            return null;
        }
        fragments.put(itemId, fragment);
        return fragment;
    }
}
