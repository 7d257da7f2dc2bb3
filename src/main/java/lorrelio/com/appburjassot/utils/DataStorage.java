package lorrelio.com.appburjassot.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;

import lorrelio.com.appburjassot.models.Incidence.IncidenceCategory;

/**
 * Data kept in memory between the screens of a new incidence: the chosen photo and the incidence
 * categories.
 */
public class DataStorage {

    /**
     * Created lazily, once per process; whatever it holds is lost when the process ends.
     */
    private static DataStorage instance;

    /**
     * A Bitmap can be large; clearFotoOriginal drops this reference to it.
     */
    private Bitmap fotoOriginal;
    private ArrayList<IncidenceCategory> incidenceCategories = new ArrayList<>();

    private DataStorage() {
    }

    /**
     * @return the only instance
     */
    public static synchronized DataStorage getInstance() {
        // synchronized keeps two threads from each creating their own instance.
        if (instance == null) {
            instance = new DataStorage();
        }
        return instance;
    }

    /**
     * @return the photo of the incidence being written, or null
     */
    public Bitmap getFotoOriginal() {
        return fotoOriginal;
    }

    /**
     * @param fotoOriginal the photo of the incidence being written
     */
    public void setFotoOriginal(Bitmap fotoOriginal) {
        this.fotoOriginal = fotoOriginal;
    }

    /**
     * Forgets the photo, so a new incidence starts without one.
     */
    public void clearFotoOriginal() {
        this.fotoOriginal = null;
    }

    /**
     * @return the incidence categories last loaded, never null
     */
    public ArrayList<IncidenceCategory> getIncidenceCategories() {
        return incidenceCategories;
    }

    /**
     * @param incidenceCategories the incidence categories loaded from the server; null keeps an
     *                            empty list
     */
    public void setIncidenceCategories(ArrayList<IncidenceCategory> incidenceCategories) {
        // The given list is kept as is, not copied, so later changes by the caller show here too.
        this.incidenceCategories = incidenceCategories != null ? incidenceCategories : new ArrayList<IncidenceCategory>();
    }
}
