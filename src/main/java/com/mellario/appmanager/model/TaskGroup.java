/*
 * Named group of download tasks, with items starting as an empty list.
 */
package com.mellario.appmanager.model;

import com.mellario.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public final class TaskGroup
{
	public String name;
	public List<DownloadTask> items;

	public TaskGroup()
	{
		items = new ArrayList<DownloadTask>();
	}
}
