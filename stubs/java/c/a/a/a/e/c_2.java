// Stand-in for the loading-button library (br.com.simplepass.loadingbutton): button states.
package c.a.a.a.e;

/**
 * States of a CircularProgressButton. MORPHING and WAITING_PROGRESS belong to the library's
 * animations; the stand-in moves straight from IDLE to PROGRESS.
 */
public enum c_2 {
    IDLE, MORPHING, WAITING_PROGRESS, PROGRESS, DONE
}
