/*
 * Reads two parallel string arrays from resources, activity class names and their titles, and
 * shows the titles as rows of a RecyclerView. A tap on a row starts the class at that row by its
 * name within this package's context. The toolbar title and the analytics title are both the app
 * name.
 */
package com.mivorio.dev585695.app741770;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen (activity #000, the "material" dashboard): lists the app's screens by their
 * titles, and a tap starts one. Every screen navigates Up to it.
 */
public class DashboardActivity extends MivorioActivity
{
	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// The arrays pair by index, and the row count comes from classes, so titles needs at least
		// as many entries as classes.
		final String[] classes = getResources().getStringArray(R.array.dashboard_classes);
		final String[] titles = getResources().getStringArray(R.array.dashboard_titles);
		RecyclerView list = (RecyclerView) findViewById(R.id.screens);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
				// An anonymous holder is enough because the title view is looked up by id at bind
				// time.
				return new RecyclerView.ViewHolder(row) { };
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView.findViewById(R.id.screen_title)).setText(titles[position]);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter position is read at click time, so the tap starts the class
						// of the row as it stands now.
						startActivity(new Intent().setClassName(DashboardActivity.this, classes[holder.getAdapterPosition()]));
					}
				});
			}

			@Override
			public int getItemCount() {
				return classes.length;
			}
		});
	}
}
