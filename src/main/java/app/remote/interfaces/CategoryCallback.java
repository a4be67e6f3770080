/*
 * Declares a start hook and a result hook that carries status strings, a message and a list of
 * Category objects.
 */
package app.remote.interfaces;

import java.util.ArrayList;

import app.remote.items.Category;

public interface CategoryCallback {

    void onStart();

    void onCategoriesLoaded(String result, String status, String message, ArrayList<Category> categories);
}
