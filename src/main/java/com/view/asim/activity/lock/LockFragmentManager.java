/*
 * Wraps a support FragmentManager so each fragment change runs in its own transaction: exec begins
 * one, lets a DoTransaction callback fill it, then commits it. startFrame builds a fragment by
 * reflection and adds it with custom enter and exit animations onto the back stack. stopFrame
 * removes a given fragment.
 */
package com.view.asim.activity.lock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.view.asim.R;

public class LockFragmentManager {

	private FragmentManager mFragmentManager;

	public LockFragmentManager(FragmentManager fragmentManager) {
		this.mFragmentManager = fragmentManager;
	}

	public void startFrame(final int id, final Class<? extends Fragment> classz, final String tag, final Bundle data) {
		exec(new DoTransaction() {

			@Override
			public void work(FragmentTransaction transaction) {
				try {
					// newInstance needs an accessible no-argument constructor. If it fails, the
					// exception is only printed and exec still commits a transaction with nothing
					// added.
					Fragment fragment = classz.newInstance();
					if ( data != null ) {
						fragment.setArguments(data);
					}
					transaction.setCustomAnimations(R.anim.right_enter_anim, R.anim.right_exit_anim);
					transaction.add(id, fragment, tag);
					transaction.addToBackStack(tag);
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void stopFrame(final Fragment fragment) {
		exec(new DoTransaction() {

			@Override
			public void work(FragmentTransaction fragmentTransaction) {
				fragmentTransaction.remove(fragment);
			}
		});
	}

	public void exec(DoTransaction doTransaction) {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		doTransaction.work(fragmentTransaction);
		fragmentTransaction.commit();
	}

	interface DoTransaction {
		void work(FragmentTransaction transaction);
	}
}
