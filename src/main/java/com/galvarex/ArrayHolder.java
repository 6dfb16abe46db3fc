package com.galvarex;

/**
 * Holds a string array for the game's scripts, which read it back through GetArray.
 */
public class ArrayHolder
{
    private String[] m_array = null;

    public ArrayHolder( String[] array )
    {
        m_array = array;
    }

    public String[] GetArray()
    {
        return m_array;
    }
}
