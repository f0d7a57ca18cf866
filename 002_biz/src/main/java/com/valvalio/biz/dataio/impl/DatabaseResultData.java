/*
 * Reads query results in segments through a ResultSet that subclasses supply. hasNext fetches the
 * first segment lazily with a loaded count of 0. When the current set runs out, hasNext closes it
 * and asks getDataSource for the next segment, passing the parent's count. get reads a column of
 * the current row, so it is valid only after hasNext has returned true. SQL errors are logged and
 * turned into false or null rather than thrown.
 */
package com.valvalio.biz.dataio.impl;

import com.valvalio.common.util.Utility;
import com.valvalio.common.util.impl.DefaultResultData;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DatabaseResultData extends DefaultResultData {

	/**
	 * Current segment being walked. It is null until the first hasNext call, which then fills it.
	 */
	private java.sql.ResultSet source = null;

	/**
	 * 第一次查询数量
	 */
	private final static long INIT_SOURCE_COUNT = 0l;

	/**
	 * 设置数据来源
	 * 
	 * @param source
	 */
	public void setDataSource(ResultSet source) {
		this.source = source;
	}

	/**
	 * 根据当前已加载去则最后一条数据的序号获取下一段数据来源
	 * 
	 * @param size
	 *            已加载的数据量
	 * @return ResultSet结果集或null
	 */
	public abstract ResultSet getDataSource(long size);

	/**
	 * 判断是否还有数据
	 * 
	 * @return
	 */
	public boolean hasNext() {
		try {

			// 第一次执行时
			if (null == this.source) {
				this.source = this.getDataSource(INIT_SOURCE_COUNT);
				// 第一段也可能没有数据
				if (null == this.source) {
					return false;
				}
			}

			boolean hasRow = this.source.next();

			// 如果当前结果集还有数据
			if (hasRow) {

				// The parent's hasNext is called once for each row actually advanced onto; its
				// getCount value is later passed as the offset of the next segment.
				super.hasNext();

				return hasRow;
			} else {

				// 结果集无法递进则获取下一段结果集
				java.sql.ResultSet resultSet = this
						.getDataSource(super.getCount());

				// 下一段结果集也不存在则查询结束
				if (null == resultSet) {

					// hasRow is false here, so iteration ends; the exhausted set stays open until
					// close is called.
					return hasRow;
				}

				// 设置新的结果集
				this.source.close();
				// The old set is closed before being replaced, so at most one segment is open at a
				// time.
				this.setDataSource(resultSet);

				// Recursing advances onto the first row of the new segment, or fetches yet another
				// segment if this one is empty.
				return hasNext();
			}
		} catch (SQLException e) {
			// A failing cursor ends iteration rather than propagating.
			Utility.error(e);
			return false;
		}
	}

	/**
	 * 获取字段值
	 * <p>
	 * 根据字段名从当前结果集行中获取值
	 * 
	 * @param columnName
	 *            字段名称
	 * @return
	 */
	public Object get(String columnName) {
		try {
			// Reads from the row that the last successful hasNext positioned on; it returns null
			// on an SQLException.
			return this.source.getObject(columnName);
		} catch (SQLException e) {
			Utility.error(e);
		}
		return null;
	}

	/**
	 * 关闭结果数据集
	 */
	public void close() {
		try {
			if (this.source != null) {
				// Safe to call before any segment was fetched.
				this.source.close();
			}
		} catch (SQLException e) {
			Utility.error(e);
		}
	}
}
