// Stand-in for the loading-button library (br.com.simplepass.loadingbutton): button states.
package br.com.simplepass.loadingbutton.presentation;

/**
 * States of a CircularProgressButton. MORPHING and WAITING_PROGRESS belong to the library's
 * animations; the stand-in moves straight from IDLE to PROGRESS.
 */
public enum State {
    IDLE, MORPHING, WAITING_PROGRESS, PROGRESS, DONE
}
