package cn.ixtelix.niuniu.base;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments shown inside the call screens, which add them through the support
 * FragmentManager.
 */
public class BaseFragment extends Fragment {
}
