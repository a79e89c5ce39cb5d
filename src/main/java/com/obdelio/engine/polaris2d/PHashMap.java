package com.obdelio.engine.polaris2d;

import java.util.HashMap;

/**
 * The engine's map of resource ids to loaded structs.
 */
public class PHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
