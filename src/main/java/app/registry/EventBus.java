package app.registry;

/** An interface used to subscribe to events. */
public interface EventBus {

  /**
   * Provide a {@link Subscriber} that can be triggered by events of the given type.
   */
  <T> void subscribe(Class<T> type, Subscriber<? super T> subscriber);
}
