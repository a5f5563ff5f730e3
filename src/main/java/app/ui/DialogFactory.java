package app.ui;

/**
 * Holder shared by the EULA dialog's listeners. It carries no state.
 */
public class DialogFactory {
}
