package listeners;

/**
 * Holds the CarCallbacks that show the route bar.
 */
public interface RouteBarNotifier {
    void addListener(CarCallback listener);

    void removeListener(CarCallback listener);

    void notifyRefresh();
}
