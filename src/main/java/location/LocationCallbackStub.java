/*
 * Abstract receiving-side binder base for the location callback interface.
 */
package location;

public abstract class LocationCallbackStub extends binder.StubBase implements LocationCallback {
    public static final int DEFAULT_FLAGS = 0;
}
