/*
 * Mutable holder for one profile menu entry: id, name, description and image are set through
 * setters after construction, while the view type can only be given to the one-argument
 * constructor.
 */
package com.weltevio.tecnolikeplus.models;

import android.graphics.Bitmap;

import com.weltevio.tecnolikeplus.tools.ViewTypes;

public class ItemsPerfil {

    private int menuID;
    private String menuName;
    private String menuDescripcion;
    private ViewTypes viewType;
    /**
     * Holds the Bitmap reference passed to the setter; no copy is made here.
     */
    private Bitmap menu_image;

    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuDescripcion() {
        return menuDescripcion;
    }

    public void setMenuDescripcion(String menuDescripcion) {
        this.menuDescripcion = menuDescripcion;
    }


    public ViewTypes getViewType() {
        return viewType;
    }

    public void setMenu_image(Bitmap menu_image) {
        this.menu_image = menu_image;
    }

    public Bitmap getMenu_image() {
        return menu_image;
    }

    /**
     * Leaves viewType null for good, since no setter exists; menuID starts at 0.
     */
    public ItemsPerfil() {
    }

    public ItemsPerfil(ViewTypes viewType) {
        this.viewType = viewType;
    }


}
