/*
 * String helpers for dates, sizes, timers and article HTML. The find*Appearances counters return
 * the quantity that the matching remove* methods expect. Those removers cut by index and throw
 * StringIndexOutOfBoundsException when asked to remove more blocks than the text holds.
 * formatDateFromJSONObject produces the day/month/year text that formatSimpleDate reads back.
 */
package com.weltevio.tecnolikeplus.tools;

import java.util.ArrayList;

public abstract class TextTools {

    /**
     * Expects year-month-day followed by 'T'. It takes the first four characters as the year, the
     * text between the first and last '-' as the month, and the text between the last '-' and the
     * first 'T' as the day, returning day/month/year; input without 'T' throws.
     */
    public static String formatDateFromJSONObject(String date) {

        final String year = date.substring(0, 4);
        final String month = date.substring(date.indexOf('-') + 1, date.lastIndexOf('-'));
        final String day = date.substring(date.lastIndexOf('-') + 1, date.indexOf('T'));

        return String.format("%s/%s/%s", day, month, year);

    }

    /**
     * Uses decimal steps of 1000: 1500 becomes 1.5 and prints "1.50 KB", while 512 stays raw and
     * prints "512.0 Bytes". The two-decimal formats use the default locale, so the separator may
     * be a comma. Only NaN, which fails every comparison, reaches the empty result.
     */
    public static String getSize(double size) {

        String hrSize;

        double b = size;
        double k = size / 1000L;
        double m = ((size / 1000L) / 1000L);
        double g = (((size / 1000L) / 1000L) / 1000L);

        if (size < 1000L) {
            hrSize = b + " Bytes";
        } else if (size >= 1000L && size < 1000000L) {
            hrSize = String.format("%.2f", k) + " KB";
        } else if (size >= 1000000L && size < 1000000000L) {
            hrSize = String.format("%.2f", m) + " MB";
        } else if (size >= 1000000000L && size < 1000000000000L) {
            hrSize = String.format("%.2f", g) + " GB";
        } else if (size >= 1000000000000L) {
            hrSize = String.format("%.2f", g / 1000L) + " TB";
        } else {
            hrSize = "";
        }

        return hrSize;
    }

    /**
     * Only "month" is handled: for "dd/MM/yyyy" it returns the text between the first and last
     * '/', that is "MM"; any other type yields "0".
     */
    public static String formatSimpleDate(String date, String typeToFormat) {

        String result = "0";

        switch (typeToFormat) {
            case "month":
                result = date.substring(date.indexOf('/') + 1, date.lastIndexOf('/'));
                break;

            default:
                result = "0";

        }

        return result;
    }

    /**
     * Removes every occurrence, not just the first; an empty wordToRemove returns the text
     * unchanged.
     */
    public static String removeWordFromString(String mainString, String wordToRemove) {
        String result = mainString;

        if (mainString.contains(wordToRemove)) {
            result = mainString.replace(wordToRemove, "");
        }

        return result;
    }

    /**
     * Expects a three-letter English day name at index 0 and a three-letter month at index 8, as
     * in "Ddd, dd Mmm yyyy". It swaps them for Spanish abbreviations and keeps the first 16
     * characters, which end right after the year; shorter input throws.
     */
    public static String formatDatePodcast(String date) {

        String totalRealDate = date;
        String monthName = date.substring(8, 11);
        String dayName = date.substring(0, 3);

        switch (monthName) {
            case "Jan":
                totalRealDate = date.replace("Jan", "Ene");
                break;
            case "Feb":
                totalRealDate = date.replace("Fed", "Feb");
                break;
            case "Mar":
                totalRealDate = date.replace("Mar", "Mar");
                break;
            case "Apr":
                totalRealDate = date.replace("Apr", "Abr");
                break;
            case "May":
                totalRealDate = date.replace("May", "May");
                break;
            case "Jun":
                totalRealDate = date.replace("Jun", "Jun");
                break;
            case "Jul":
                totalRealDate = date.replace("Jul", "Jul");
                break;
            case "Aug":
                totalRealDate = date.replace("Aug", "Ago");
                break;
            case "Sep":
                totalRealDate = date.replace("Sep", "Sep");
                break;
            case "Oct":
                totalRealDate = date.replace("Oct", "Oct");
                break;
            case "Nov":
                totalRealDate = date.replace("Nov", "Nov");
                break;
            case "Dec":
                totalRealDate = date.replace("Dec", "Dic");
                break;
        }

        // Day names are replaced after month names, and every replacement has three characters, so
        // the 16-character cut still ends after the year.
        switch (dayName) {
            case "Mon":
                totalRealDate = totalRealDate.replace("Mon", "Lun");
                break;
            case "Tue":
                totalRealDate = totalRealDate.replace("Tue", "Mar");
                break;
            case "Wed":
                totalRealDate = totalRealDate.replace("Wed", "Mié");
                break;
            case "Thu":
                totalRealDate = totalRealDate.replace("Thu", "Jue");
                break;
            case "Fri":
                totalRealDate = totalRealDate.replace("Fri", "Vie");
                break;
            case "Sat":
                totalRealDate = totalRealDate.replace("Sat", "Sáb");
                break;
            case "Sun":
                totalRealDate = totalRealDate.replace("Sun", "Dom");
                break;
        }

        return totalRealDate.substring(0, 16);
    }

    public static String formatPodcastDuration(int milliseconds) {
        int seconds = milliseconds / 60;
        int restSeconds = milliseconds % 60;
        int minutes = seconds / 60;
        int restMinutes = seconds % 60;

        if (minutes > 0) {
            return "Duración " + minutes + "h : " + restMinutes + "m";
        } else {
            return "Duración " + restMinutes + "m : " + restSeconds + "s";
        }
    }

    /**
     * Splits the time into hours, minutes and seconds and pads only the seconds. For example,
     * 3,725,000 ms gives "1:2:05", and 65,000 ms gives "1:05" because a zero hour is left out.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convertir milisegundos a horas, minutos y segundos.
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Agregar horas si hay.
        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        // Agregar un cero delante si los segundos son menos de 10.
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }

    /**
     * After trimming, deletes every character outside letters, marks, numbers, punctuation,
     * separators, format characters, surrogates and whitespace, so symbols such as currency and
     * math signs are removed.
     */
    public static String filterOnlyWords(String mainString) {
        return mainString.trim().replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]", "");
    }

    /**
     * Counts whitespace-separated tokens that contain "<img", so two tags with no space between
     * them count once; blank input gives 0.
     */
    public static int findImagesAppearances(String htmlContent) {

        String finalHtml = htmlContent.trim();

        String[] arrayHtml = finalHtml.split("\\s+");

        int imgNumber = 0;

        for (String word : arrayHtml) {
            if (word.contains("<img")) {
                ++imgNumber;
            }
        }

        return imgNumber;
    }

    /**
     * Each box has an opening and a closing marker whose tokens both contain "WP-Appbox", so the
     * count is halved; an odd total rounds down, so 5 gives 2.
     */
    public static int findAppBoxAppearances(String htmlContent) {

        String finalHtml = htmlContent.trim();

        String[] arrayHtml = finalHtml.split("\\s+");

        int numberOfAppBox = 0;

        for (String word : arrayHtml) {
            if (word.contains("WP-Appbox")) {
                ++numberOfAppBox;
            }
        }

        return numberOfAppBox / 2;
    }

    /**
     * quantity should come from findAppBoxAppearances. Pass one cuts each box from its opening
     * marker through its closing marker, 19 being the closing marker's length; removing it lets
     * the next indexOf find the next box. Pass two takes the first anchor inside the first
     * "applinks" div of each saved box, with newlines stripped. Pass three replaces the original
     * text's boxes, in the same order, with those anchors and then relabels the "Download" links.
     */
    public static String removeAppboxFromHtmlContent(String mainString, int quantity) {

        ArrayList<String> appLinks = new ArrayList<>(10);
        ArrayList<String> appBoxes = new ArrayList<>(10);

        String finalString = mainString;

        for (int a = 0; a < quantity; a++) {
            String appBox = finalString.substring(finalString.indexOf("<!-- WP-Appbox"), finalString.indexOf("<!-- /WP-Appbox -->") + 19);
            appBoxes.add(appBox);
            finalString = removeWordFromString(finalString, appBox);
        }

        for (int b = 0; b < quantity; b++) {
            String item = appBoxes.get(b);
            item = item.replace("\n", "");
            String newAppBox = item.substring(item.indexOf("<div class=\"applinks\">"));
            String qrCodeBox = item.contains("<div class=\"qrcode\">") ? item.substring(item.indexOf("<div class=\"qrcode\">")) : "";

            String lastLinks = newAppBox.substring(newAppBox.indexOf("<div class=\"applinks\">"), newAppBox.indexOf("</div>") + 6);
            lastLinks = lastLinks.substring(lastLinks.indexOf("<a"), lastLinks.indexOf("</a>") + 4);

            appLinks.add(lastLinks);

        }

        appBoxes.clear();

        for (int c = 0; c < quantity; c++) {
            String oldAppBox = mainString.substring(mainString.indexOf("<!-- WP-Appbox"), mainString.indexOf("<!-- /WP-Appbox -->") + 19);
            appBoxes.add(oldAppBox);
            mainString = mainString.replace(oldAppBox, appLinks.get(c));

        }

        mainString = mainString.replace(">Download</a>", ">Descargar aplicación</a><br><br>");

        return mainString;
    }

    /**
     * Removes quantity image tags in document order. Identical tags are all removed at once by
     * removeWordFromString, so quantity should count distinct tags; a larger value makes indexOf
     * return -1 and substring throw.
     */
    public static String removeImagesFromHtmlContent(String mainString, int quantity) {

        String finalString = mainString;

        for (int a = 0; a < quantity; a++) {
            // Cuts from the first "<img" to the first "/>" after it. It assumes that "/>" closes
            // that image tag.
            String element = finalString.substring(finalString.indexOf("<img"), finalString.indexOf("/>", finalString.indexOf("<img")) + 2);
            finalString = removeWordFromString(finalString, element);
        }

        return finalString;
    }

}
