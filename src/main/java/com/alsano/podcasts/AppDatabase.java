package com.alsano.podcasts;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.alsano.podcasts.audioplayer.model.Progress;
import com.alsano.podcasts.audioplayer.model.ProgressDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Room database. It holds the Progress rows waiting for JS to pick them up. Queries run
 * off the main thread: writes go through queryExecutor, reads come from JS's module thread.
 */
@Database(entities = {Progress.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "alsano.db";

    /**
     * A single thread, so progress writes are applied in the order they were submitted.
     */
    public static final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();

    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getInstance() {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(MainApplication.getApplication(), AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract ProgressDao progressDao();
}
