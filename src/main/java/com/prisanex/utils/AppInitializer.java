/*
 * Keeps a local SQLite copy of categories, wallpapers grouped by section, recently viewed
 * wallpapers, colours, GIFs and one row of about details. Writers use insert-or-replace on each
 * table's key, and readers rebuild the item objects by column name. getWallpapers,
 * getRecentWallpapers and getRecentIds share filter, which appends the type and colour conditions
 * and their arguments in placeholder order. saveAboutDetails and loadAboutDetails copy the about
 * row to and from AppConfig.appInfo.
 */
package com.prisanex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

import app.remote.items.AppInfo;
import app.remote.items.Category;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;
import app.remote.items.WallpaperItem;

/**
 * The local cache: categories, wallpapers by section, recently viewed wallpapers, colours, GIFs
 * and the about details. The database opens on first use.
 */
public class AppInitializer extends SQLiteOpenHelper {

    private static final String DB_NAME = "wallpapers.db";
    /**
     * Raising this runs onUpgrade on the next open, which drops every table, saved favourites
     * included.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_WALLPAPERS = "wallpapers";
    private static final String TABLE_RECENT = "recent";
    private static final String TABLE_COLORS = "colors";
    private static final String TABLE_GIFS = "gifs";
    private static final String TABLE_ABOUT = "about";

    /**
     * Shared by the wallpapers and recent tables, so wallpaperValues and readWallpapers serve
     * both.
     */
    private static final String WALLPAPER_FIELDS = "id TEXT NOT NULL, cid TEXT, category_name TEXT, image TEXT, thumb TEXT, "
            + "colors TEXT, total_views TEXT, total_rate TEXT, rate_avg TEXT, total_download TEXT, tags TEXT, type TEXT, "
            + "favourite INTEGER";
    // wallpaper ids grow with time, so the highest id is the newest
    private static final String NEWEST_FIRST = "CAST(id AS INTEGER) DESC, rowid DESC";

    public AppInitializer(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void init() {
        // Opening the database runs onCreate on first install, so calling this early keeps table
        // creation off the first query.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (id TEXT PRIMARY KEY, name TEXT, image TEXT, thumb TEXT, total TEXT)");
        // The key spans section and id, so one wallpaper can sit in "latest" and "favourite" at
        // once, and re-adding it to a section replaces only that section's row.
        db.execSQL("CREATE TABLE " + TABLE_WALLPAPERS + " (section TEXT NOT NULL, " + WALLPAPER_FIELDS + ", PRIMARY KEY (section, id))");
        // Keyed by id alone, so viewing a wallpaper again replaces its row with a new viewed_at,
        // and it appears once, at the top.
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " (" + WALLPAPER_FIELDS + ", viewed_at INTEGER, PRIMARY KEY (id))");
        db.execSQL("CREATE TABLE " + TABLE_COLORS + " (id TEXT PRIMARY KEY, name TEXT, code TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GIFS + " (id TEXT PRIMARY KEY, image TEXT, total_views TEXT, total_rate TEXT, "
                + "rate_avg TEXT, total_download TEXT, tags TEXT, favourite INTEGER, resolution TEXT, size TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_ABOUT + " (app_name TEXT, app_logo TEXT, app_description TEXT, app_version TEXT, "
                + "company TEXT, contact TEXT, email TEXT, website TEXT, privacy_policy TEXT, developed_by TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: every table is rebuilt empty, so an upgrade loses favourites and
        // recent history along with the cache.
        for (String table : new String[]{TABLE_CATEGORIES, TABLE_WALLPAPERS, TABLE_RECENT, TABLE_COLORS, TABLE_GIFS, TABLE_ABOUT}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    //categories

    public void clearCategories() {
        getWritableDatabase().delete(TABLE_CATEGORIES, null, null);
    }

    public void addCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", category.getName());
        values.put("image", category.getImage());
        values.put("thumb", category.getThumb());
        values.put("total", category.getTotalWallpapers());
        // REPLACE deletes the old row and inserts a new one with a new rowid, so a re-added
        // category moves to the end of getCategories' order.
        getWritableDatabase().insertWithOnConflict(TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<Category> getCategories() {
        ArrayList<Category> list = new ArrayList<>();
        // rowid order is insertion order, so the list follows the order of addCategory calls since
        // the last clear.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT id, name, image, thumb, total FROM " + TABLE_CATEGORIES + " ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                list.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    //wallpapers, kept by section ("featured", "latest", "favourite")

    public void clearWallpapers(String section) {
        // Only the given section is emptied; other sections keep their rows.
        getWritableDatabase().delete(TABLE_WALLPAPERS, "section = ?", new String[]{section});
    }

    public void addWallpaper(Wallpaper wallpaper, String section) {
        ContentValues values = wallpaperValues(wallpaper);
        values.put("section", section);
        getWritableDatabase().insertWithOnConflict(TABLE_WALLPAPERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Keeps the "favourite" section in step with the wallpaper's favourite flag.
    public void saveFavourite(Wallpaper wallpaper) {
        // Unfavouriting deletes only the "favourite" row; copies of the wallpaper in other
        // sections keep their stored flag.
        if (wallpaper.isFavourite())
            addWallpaper(wallpaper, "favourite");
        else
            getWritableDatabase().delete(TABLE_WALLPAPERS, "section = ? AND id = ?", new String[]{"favourite", wallpaper.getId()});
    }

    // sortBy: "" newest first, "views" most viewed first, "rate" best rated first
    public ArrayList<Wallpaper> getWallpapers(String section, String sortBy, String wallType, String colorIds) {
        ArrayList<String> args = new ArrayList<>();
        // section must be the first argument because its placeholder comes first, ahead of the
        // ones filter appends.
        args.add(section);
        String where = "section = ?" + filter(wallType, colorIds, args);
        String order;
        if (sortBy.equals("views")) {
            // CAST makes counts compare as numbers, so "120" views ranks above "95", which text
            // order would reverse; equal counts fall back to the newest id, then the latest
            // insert.
            order = "CAST(total_views AS INTEGER) DESC, " + NEWEST_FIRST;
        } else if (sortBy.equals("rate")) {
            // Cast to REAL so averages sort by value rather than as text.
            order = "CAST(rate_avg AS REAL) DESC, " + NEWEST_FIRST;
        } else {
            order = NEWEST_FIRST;
        }
        return readWallpapers("SELECT * FROM " + TABLE_WALLPAPERS + " WHERE " + where + " ORDER BY " + order, args);
    }

    //recently viewed wallpapers

    public void addRecentWallpaper(Wallpaper wallpaper) {
        ContentValues values = wallpaperValues(wallpaper);
        // Milliseconds at the time of this call; this value alone orders the recent list, with
        // rowid breaking ties.
        values.put("viewed_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(TABLE_RECENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<Wallpaper> getRecentWallpapers(String wallType, String colorIds, String limit) {
        ArrayList<String> args = new ArrayList<>();
        // "1" is an always-true start that lets filter append its " AND" conditions.
        String where = "1" + filter(wallType, colorIds, args);
        // limit is added last because LIMIT ? is the final placeholder, after the type and colour
        // ones.
        args.add(limit);
        return readWallpapers("SELECT * FROM " + TABLE_RECENT + " WHERE " + where + " ORDER BY viewed_at DESC, rowid DESC LIMIT ?", args);
    }

    // the ids of the recently viewed wallpapers, newest first, as a comma list
    public String getRecentIds(String wallType, String colorIds) {
        ArrayList<String> args = new ArrayList<>();
        String where = "1" + filter(wallType, colorIds, args);
        ArrayList<String> ids = new ArrayList<>();
        // Same filter and order as getRecentWallpapers, so the ids come in that list's order; no
        // matches give an empty string.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT id FROM " + TABLE_RECENT + " WHERE " + where
                + " ORDER BY viewed_at DESC, rowid DESC", args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // e.g. three matches viewed from newest to oldest give "42,17,3".
        return TextUtils.join(",", ids);
    }

    //colours

    public void clearColors() {
        getWritableDatabase().delete(TABLE_COLORS, null, null);
    }

    public void addColor(ColorTag color) {
        ContentValues values = new ContentValues();
        values.put("id", color.getId());
        values.put("name", color.getName());
        values.put("code", color.getCode());
        // Replaces by id, so a colour sent again takes the new name and code.
        getWritableDatabase().insertWithOnConflict(TABLE_COLORS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //GIFs

    public void addGif(WallpaperItem gif) {
        ContentValues values = new ContentValues();
        values.put("id", gif.getId());
        values.put("image", gif.getImageUrl());
        values.put("total_views", gif.getTotalViews());
        values.put("total_rate", gif.getTotalRate());
        values.put("rate_avg", gif.getAverageRating());
        values.put("total_download", gif.getTotalDownloads());
        values.put("tags", gif.getTags());
        // Stored as 1 or 0; readers and the favourite queries test for 1.
        values.put("favourite", gif.isFavourite() ? 1 : 0);
        values.put("resolution", gif.getResolution());
        values.put("size", gif.getSize());
        getWritableDatabase().insertWithOnConflict(TABLE_GIFS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<WallpaperItem> getGifs() {
        return readGifs("SELECT * FROM " + TABLE_GIFS + " ORDER BY " + NEWEST_FIRST, new String[0]);
    }

    public ArrayList<WallpaperItem> getFavourites() {
        return readGifs("SELECT * FROM " + TABLE_GIFS + " WHERE favourite = ? ORDER BY " + NEWEST_FIRST, new String[]{"1"});
    }

    public boolean isFavourite(String gifId) {
        // True only when a row with this id exists and is marked favourite; an id not cached gives
        // false.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT 1 FROM " + TABLE_GIFS + " WHERE id = ? AND favourite = ?", new String[]{gifId, "1"});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void updateGifDetails(String id, String views, String downloads, String resolution, String size) {
        ContentValues values = new ContentValues();
        values.put("total_views", views);
        values.put("total_download", downloads);
        values.put("resolution", resolution);
        values.put("size", size);
        // Updates only these four columns of an existing row; an id not cached changes nothing,
        // and no row is added.
        getWritableDatabase().update(TABLE_GIFS, values, "id = ?", new String[]{id});
    }

    //about details, one row

    public void saveAboutDetails() {
        AppInfo info = AppConfig.appInfo;
        ContentValues values = new ContentValues();
        values.put("app_name", info.getAppName());
        values.put("app_logo", info.getAppLogo());
        values.put("app_description", info.getAppDescription());
        values.put("app_version", info.getAppVersion());
        values.put("company", info.getCompany());
        values.put("contact", info.getContact());
        values.put("email", info.getEmail());
        values.put("website", info.getWebsite());
        values.put("privacy_policy", info.getPrivacyPolicy());
        values.put("developed_by", info.getDevelopedBy());
        SQLiteDatabase db = getWritableDatabase();
        // The delete and insert commit together, so the table never ends up empty or with two rows
        // if one step fails.
        db.beginTransaction();
        try {
            db.delete(TABLE_ABOUT, null, null);
            db.insert(TABLE_ABOUT, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // sets AppConfig.appInfo from the saved row; false when nothing was saved
    public boolean loadAboutDetails() {
        Cursor cursor = getWritableDatabase().rawQuery("SELECT app_name, app_logo, app_description, app_version, company, contact, "
                + "email, website, privacy_policy, developed_by FROM " + TABLE_ABOUT + " LIMIT 1", null);
        try {
            // With no saved row, AppConfig.appInfo keeps its current value.
            if (!cursor.moveToFirst()) {
                return false;
            }
            AppConfig.appInfo = new AppInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getString(9));
            return true;
        } finally {
            cursor.close();
        }
    }

    // Adds the wall type and colour conditions to a WHERE clause; "" matches any. A wallpaper
    // matches the colours when its own comma list shares an id with colorIds.
    private String filter(String wallType, String colorIds, ArrayList<String> args) {
        // Conditions use placeholders and append their values to args in the same order, so
        // callers add their own earlier arguments first and later ones after. For wallType "gif"
        // and colorIds "3, 7" it returns " AND type = ? AND (instr(...) > 0 OR instr(...) > 0)"
        // and adds "gif", ",3," and ",7,". An empty colorIds splits to one blank entry, which is
        // skipped.
        StringBuilder where = new StringBuilder();
        if (!wallType.equals("")) {
            where.append(" AND type = ?");
            args.add(wallType);
        }
        ArrayList<String> colorConditions = new ArrayList<>();
        for (String colorId : colorIds.split(",")) {
            if (!colorId.trim().equals("")) {
                // Both sides are wrapped in commas so id 3 matches "5,3" but not "13,5"; a row
                // with NULL colours yields NULL here and never matches a colour filter.
                colorConditions.add("instr(',' || colors || ',', ?) > 0");
                args.add("," + colorId.trim() + ",");
            }
        }
        if (!colorConditions.isEmpty()) {
            where.append(" AND (").append(TextUtils.join(" OR ", colorConditions)).append(")");
        }
        return where.toString();
    }

    private ContentValues wallpaperValues(Wallpaper wallpaper) {
        ContentValues values = new ContentValues();
        values.put("id", wallpaper.getId());
        values.put("cid", wallpaper.getCid());
        values.put("category_name", wallpaper.getCategoryName());
        values.put("image", wallpaper.getImage());
        values.put("thumb", wallpaper.getThumb());
        values.put("colors", wallpaper.getColors());
        values.put("total_views", wallpaper.getTotalViews());
        values.put("total_rate", wallpaper.getTotalRate());
        values.put("rate_avg", wallpaper.getAverageRating());
        values.put("total_download", wallpaper.getTotalDownloads());
        values.put("tags", wallpaper.getTags());
        values.put("type", wallpaper.getType());
        values.put("favourite", wallpaper.isFavourite() ? 1 : 0);
        return values;
    }

    /**
     * SELECT * rows are read by column name, so column order does not matter and extra columns
     * such as section or viewed_at are ignored.
     */
    private ArrayList<Wallpaper> readWallpapers(String sql, ArrayList<String> args) {
        ArrayList<Wallpaper> list = new ArrayList<>();
        Cursor cursor = getWritableDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                list.add(new Wallpaper(text(cursor, "id"), text(cursor, "cid"), text(cursor, "category_name"), text(cursor, "image"),
                        text(cursor, "thumb"), text(cursor, "colors"), text(cursor, "total_views"), text(cursor, "total_rate"),
                        text(cursor, "rate_avg"), text(cursor, "total_download"), text(cursor, "tags"), text(cursor, "type"),
                        cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private ArrayList<WallpaperItem> readGifs(String sql, String[] args) {
        ArrayList<WallpaperItem> list = new ArrayList<>();
        Cursor cursor = getWritableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                WallpaperItem gif = new WallpaperItem(text(cursor, "id"), text(cursor, "image"), text(cursor, "total_views"),
                        text(cursor, "total_rate"), text(cursor, "rate_avg"), text(cursor, "total_download"), text(cursor, "tags"),
                        cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == 1);
                // Resolution and size are set after construction because the constructor call
                // above does not take them.
                gif.setResolution(text(cursor, "resolution"));
                gif.setSize(text(cursor, "size"));
                list.add(gif);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow raises IllegalArgumentException when the query lacks the column,
        // instead of reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
