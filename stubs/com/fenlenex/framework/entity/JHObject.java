package com.fenlenex.framework.entity;

import java.io.Serializable;

/**
 * Stand-in for the maker's framework class of the same name, which no registry serves: the base
 * class of the entities. Nothing is called on it.
 */
public class JHObject implements Serializable {
}
