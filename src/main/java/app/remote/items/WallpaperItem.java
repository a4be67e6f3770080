/*
 * Holds one item's id, single image URL, counters, tags and favourite flag. Unlike Wallpaper it
 * has no category id, category name, thumbnail, colours or type. The counters and the favourite
 * flag are mutable through setters; id, image URL, total rate and tags are fixed at construction.
 */
package app.remote.items;

/**
 * A GIF wallpaper.
 */
public class WallpaperItem {

    /**
     * Counts and ratings stay as Strings, so callers parse them before doing any arithmetic.
     */
    private String id, imageUrl, totalViews, totalRate, averageRating, totalDownloads, tags;
    private boolean favourite;
    /**
     * Until their setters run, resolution and size read as "" and userRating reads as "0", so
     * these getters never return null from the defaults.
     */
    private String resolution = "", size = "", userRating = "0";

    /**
     * Seven String parameters in a row: a swapped argument compiles silently, so keep call sites
     * in this order.
     */
    public WallpaperItem(String id, String imageUrl, String totalViews, String totalRate, String averageRating,
                         String totalDownloads, String tags, boolean favourite) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.totalViews = totalViews;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        this.totalDownloads = totalDownloads;
        this.tags = tags;
        this.favourite = favourite;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(String totalViews) {
        this.totalViews = totalViews;
    }

    public String getTotalRate() {
        return totalRate;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    public String getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(String totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public String getTags() {
        return tags;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUserRating() {
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    // GIFs belong to no category.
    public String getCategory() {
        // A constant empty string, never null, so callers can use string methods on the result
        // without a null check.
        return "";
    }
}
