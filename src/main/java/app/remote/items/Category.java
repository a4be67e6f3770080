/*
 * Holds a category's id, name, image, thumbnail and wallpaper count, all fixed at construction and
 * read through getters.
 */
package app.remote.items;

public class Category {

    /**
     * totalWallpapers is kept as a String; callers that need a number must parse it themselves.
     */
    private String id, name, image, thumb, totalWallpapers;

    public Category(String id, String name, String image, String thumb, String totalWallpapers) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
        this.totalWallpapers = totalWallpapers;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTotalWallpapers() {
        return totalWallpapers;
    }
}
