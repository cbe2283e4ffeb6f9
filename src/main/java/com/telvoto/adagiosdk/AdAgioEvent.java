package com.telvoto.adagiosdk;

import java.util.EventObject;

/**
 * 
 * Describes the types of event that takes place within the application.
 * 
 */
class AdAgioEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	
	/**
	 * It's the type description of event can occurred.
	 * 
	 * @see AdAgioEvent
	 *
	 */
	enum EventType{
		PAGE_LOAD_STARTED,
		PAGE_LOAD_FINISCHED,
		PAGE_CLICK,
		PAGE_RECEIVED_ERROR,
		PAGE_RESOURCES_LOADED,
	}

	EventType type;
	/**
	 * Shadows EventObject's own protected source field; both hold the same object.
	 */
	Object source;

	/**
	 * Creates an event of the given type for the given source.
	 */
	AdAgioEvent(Object source, EventType type) {
		super(source);

		this.type = type;
		this.source = source;
	}
}
