/*
 * Empty final class in the model package that declares no fields or methods.
 */
package com.velvebex.viewer.model;

public final class ResourceMarkup$$ExternalSyntheticApiModelOutline0 {}
