package com.ellefen.xmlconverter.interfaces;

/**
 * Handles XML that an adapter converts back to its own format.
 */
public interface XHandler
{
}
