/*
 * Holds one wallpaper's data. Identity and image fields (id, cid, category name, image, thumb,
 * colours, tags, type, total rate) are fixed at construction. The view count, average rating,
 * download count and favourite flag can be changed through setters, so a shown item can be updated
 * in place. Resolution, size and the user's rating are not constructor arguments; they start at
 * defaults and are filled in later through their setters.
 */
package app.remote.items;

public class Wallpaper {

    /**
     * Counts and ratings are stored as Strings; any arithmetic on them needs parsing at the
     * caller.
     */
    private String id, cid, categoryName, image, thumb, colors, totalViews, totalRate, averageRating, totalDownloads, tags, type;
    private boolean favourite;
    /**
     * Defaults apply until the setters run, so before then getResolution and getSize return "" and
     * getUserRating returns "0", never null.
     */
    private String resolution = "", size = "", userRating = "0";

    /**
     * Twelve String parameters in a row: a swapped argument compiles silently, so keep call sites
     * in this exact order.
     */
    public Wallpaper(String id, String cid, String categoryName, String image, String thumb, String colors, String totalViews,
                     String totalRate, String averageRating, String totalDownloads, String tags, String type, boolean favourite) {
        this.id = id;
        this.cid = cid;
        this.categoryName = categoryName;
        this.image = image;
        this.thumb = thumb;
        this.colors = colors;
        this.totalViews = totalViews;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        this.totalDownloads = totalDownloads;
        this.tags = tags;
        this.type = type;
        this.favourite = favourite;
    }

    public String getId() {
        return id;
    }

    public String getCid() {
        return cid;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getImage() {
        return image;
    }

    public String getThumb() {
        return thumb;
    }

    public String getColors() {
        return colors;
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

    public String getType() {
        return type;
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
}
