/*
 * Value object for one podcast episode: every field is set once in the constructor and read
 * through getters, with no setters to change it.
 */
package com.weltevio.tecnolikeplus.models;

/**
 * One episode of the podcast feed; fecha keeps the feed's pubDate text and sizeInBytes the
 * enclosure length.
 */
public class Podcast {

    /**
     * Supplied by the caller; nothing here checks that it is unique.
     */
    private int id;
    private String titulo;
    private String descripcion;
    private String fecha;
    private String urlAudio;
    private int duration;
    /**
     * Held as a double, so byte counts beyond the int range still fit.
     */
    private double sizeInBytes;

    public Podcast(int id, String titulo, String descripcion, String fecha, String urlAudio, int duration, double sizeInBytes) {
        this.id = id;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.fecha = fecha;
        this.urlAudio = urlAudio;
        this.duration = duration;
        this.sizeInBytes = sizeInBytes;
    }

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getFecha() {
        return fecha;
    }

    public String getUrlAudio() {
        return urlAudio;
    }

    public int getDuration() {
        return duration;
    }

    public double getSizeInBytes() {
        return sizeInBytes;
    }
}
