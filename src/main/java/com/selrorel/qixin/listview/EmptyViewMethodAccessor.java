package com.selrorel.qixin.listview;

import android.view.View;

/**
 * 空View获取器
 */
public interface EmptyViewMethodAccessor {

	/**
	 * 空View设置
	 * 
	 * @param emptyView
	 */
	public void setEmptyView(View emptyView);

	/**
	 * 空View内部设置
	 * 
	 * @param emptyView
	 */
	public void setEmptyViewInternal(View emptyView);

}
