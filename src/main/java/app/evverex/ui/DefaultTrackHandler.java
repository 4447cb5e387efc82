/*
 * Declares a final UtmProjector subclass that adds nothing of its own.
 */
package app.evverex.ui;

public final class DefaultTrackHandler extends UtmProjector {}
