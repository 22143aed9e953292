/*
 * Base fragment whose subclasses each supply a list of T through loadData.
 */
package com.bradalin.huiche.core;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public abstract class BaseFragment<T> extends Fragment {

	public abstract ArrayList<T> loadData();
}
