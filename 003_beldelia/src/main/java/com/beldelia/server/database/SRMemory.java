package com.beldelia.server.database;

/**
 * Memory figures of a database. The base type carries none; a database monitor replaces it with
 * its own kind (HanaMemory for HANA).
 */
public class SRMemory
{
}
