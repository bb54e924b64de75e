package com.draderen.farrukoofflinealbums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    private AndroidSystem sys;

    @Before
    public void setUp() {
        sys = new AndroidSystem();
        sys.bind(AudioCacheService.class);
    }

    @Test
    public void bindRecords() throws Exception {
        sys.app.bindService(new Intent(sys.app, AudioCacheService.class), new android.content.ServiceConnection() {
            public void onServiceConnected(android.content.ComponentName n, android.os.IBinder b) {}
            public void onServiceDisconnected(android.content.ComponentName n) {}
        }, 1);
        System.out.println("APP BIND started: " + shadowOf(sys.app).getNextStartedService());
        ActivityController<Audio472452> c = Robolectric.buildActivity(Audio472452.class).create();
        System.out.println("ACT BIND started: " + shadowOf(sys.app).getNextStartedService());
    }

    @Test
    public void glide() throws Exception {
        ActivityController<Audio472452> c = Robolectric.buildActivity(Audio472452.class).setup();
        final android.widget.ImageView v = new android.widget.ImageView(c.get());
        c.get().setContentView(v);
        String uri = "android.resource://" + sys.app.getPackageName() + "/drawable/audio472452_cover";
        try { java.io.InputStream in = sys.app.getContentResolver().openInputStream(android.net.Uri.parse(uri)); System.out.println("STREAM " + in + " " + in.available()); } catch (Exception e) { e.printStackTrace(System.out); }
        com.bumptech.glide.Glide.with(c.get()).load(uri).listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            public boolean onException(Exception e, String m, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> t, boolean f) { System.out.println("GLIDE EXC " + e); if (e != null) e.printStackTrace(System.out); return false; }
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable r, String m, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> t, boolean a, boolean b) { System.out.println("GLIDE OK " + r.getIntrinsicWidth()); return false; }
        }).into(v);
        for (int i = 0; i < 40 && v.getDrawable() == null; i++) { Thread.sleep(50); sys.run(); }
        System.out.println("DRAWABLE " + v.getDrawable());
    }

    @Test
    public void explore() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sys.app.getPackageName());
        for (ResolveInfo info : sys.app.getPackageManager().queryIntentActivities(main, 0)) System.out.println("LAUNCHER " + info.activityInfo.name);
        Intent intent = new Intent(main).setClassName(sys.app, Audio471013.class.getName());
        ActivityController<Audio471013> c = Robolectric.buildActivity(Audio471013.class, intent);
        c.get().setCurrentPlaylist(null);
        c.setup();
        sys.run();
        AudioActivity a = c.get();
        RecyclerView rows = a.findViewById(R.id.tracks);
        System.out.println("children " + rows.getChildCount() + " adapter " + rows.getAdapter().getItemCount());
        AspectRatioImageView cover = a.findViewById(R.id.cover);
        View root = a.findViewById(R.id.album);
        for (int i = 0; i < 20 && cover.getDrawable() == null; i++) { Thread.sleep(50); sys.run(); }
        System.out.println("cover " + cover.getDrawable() + " " + cover.getWidth() + "x" + cover.getHeight() + " root " + root.getWidth() + "x" + root.getHeight());
        System.out.println("file " + sys.app.getFileStreamPath("audio471013.playlist").exists());
        c.pause().stop().destroy();
        System.out.println("adapter after destroy " + rows.getAdapter() + " attached " + rows.isAttachedToWindow());
    }
}
