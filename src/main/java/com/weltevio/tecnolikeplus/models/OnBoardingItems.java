/*
 * Plain mutable holder that is filled through setters and read by OnBoardingAdapter when a page is
 * bound. It takes no constructor arguments, so any field left unset stays null or 0.
 */
package com.weltevio.tecnolikeplus.models;

/**
 * One page of the onboarding pager; image is a drawable resource id.
 */
public class OnBoardingItems {

    private String title;
    private String descripcion;
    private int image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
