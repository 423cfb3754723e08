package com.torberel.wcm.util.events;

import java.util.Locale;

/**
 * Interface for events which are sent to a eventbroker.
 * An event just encapsulates a type and a object as parameter.
 */
public interface IEvent {
    /**
     * Returns the type of the event
     */
    public int getType();

    /**
     * Returns the event parameter.
     */
    public Object getParameter();

    /**
     * Tests if the event is similar to the given event. The events are
     * contained in the registration list, if the following operations match.
     * <pre>
     * received_event.type == register_event.type
     * &amp;&amp; ((received_event.parameter == null) ||
     *      (received_event.parameter.equals(register_event.parameter)))
     * &amp;&amp; register_event.isLike(received_event)
     * &amp;&amp; register_event.getParameter().isLike(received_event.getParameter())
     * </pre>
     */
    public boolean isLike(IEvent event);

    /**
     * Returns a description of the event.
     * @return EventDescription
     */
    public String getDescription();

    /**
     * Returns a  description of the event in a language referred by locale.
     * This method needs no implementation if no descriptions are available.
     * First approach could be
     * <pre>
     *      public String getDescription(Locale locale)
     *      {
     *          return getDescription();
     *      }
     * </pre>
     *
     * @see java.util.Locale
     */
    public String getDescription(Locale locale);
}
