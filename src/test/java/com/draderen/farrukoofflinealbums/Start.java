package com.draderen.farrukoofflinealbums;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here: for each launcher entry of the manifest, starts its activity from the
 * launcher intent, runs the services it starts, delivers their broadcasts, and prints what the
 * screen shows. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class Start {
    @Test
    public void launch() throws Exception {
        AndroidSystem system = new AndroidSystem();
        system.bind(AudioCacheService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(system.app.getPackageName());
        for (ResolveInfo entry : system.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(system.app, entry.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            RecyclerView.Adapter rows = ((RecyclerView) activity.findViewById(R.id.tracks)).getAdapter();
            system.runUntil(() -> rows.getItemCount() > 0);
            System.out.println("== " + activity.getTitle());
            // Every row as the list shows it, scrolled into view or not.
            for (int i = 0; i < rows.getItemCount(); i++) {
                RecyclerView.ViewHolder row = rows.createViewHolder(null, rows.getItemViewType(i));
                rows.bindViewHolder(row, i);
                System.out.println("   " + texts(row.itemView));
            }
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            line.append(line.length() > 0 && text.length() > 0 ? " | " : "").append(text);
        }
        return line.toString();
    }
}
