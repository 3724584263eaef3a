/*
 * Builds the start list from a string array of activity class names. Each row shows the activity's
 * manifest label, and a tap opens the activity at that position.
 */
package com.wellenix.wisin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the playlist screens by their titles and opens the one chosen.
 */
public class Activity000 extends AppCompatActivity {
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because the click listener indexes it by the tapped position, in the
		// same order as titles.
		classNames=getResources().getStringArray(R.array.activity_000_classes);
		String[] titles=new String[classNames.length];
		PackageManager packageManager=getPackageManager();
		for(int i=0; i<classNames.length; i++) {
			try {
				// An activity not declared under this package throws NameNotFoundException, and
				// its raw class name is then shown instead.
				titles[i]=packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(packageManager).toString();
			} catch(PackageManager.NameNotFoundException e) {
				titles[i]=classNames[i];
			}
		}
		ListView list=new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(Activity000.this, classNames[position]));
			}
		});
		setContentView(list);
	}
}
