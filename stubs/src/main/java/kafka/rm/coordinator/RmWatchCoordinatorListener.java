package kafka.rm.coordinator;

/**
 * Stand-in for the broker's RM watch coordinator listener: the broker that wins the election for a
 * watcher type is told so through onElected, and onResigned when it loses it.
 */
public interface RmWatchCoordinatorListener {
  String watcherType();

  void onElected();

  void onResigned();
}
