/*
 * A linear congruential generator on a public int state. Each call to random advances the state
 * with int overflow and returns bits 16 to 30, a value from 0 to 32767; seed sets the state
 * directly.
 */
package com.lorsalix.backuphelper.Base.Math;

public class RandomLCG
{
    public int m_nValue = 0;

    public int random()
    {
        m_nValue = 214013 * m_nValue + 2531011;
        return (m_nValue >>> 16) & 0x7FFF;
    }

    public float randomFloat()
    {
        // Dividing by max lets this reach 1.0f when random returns 32767; randomDouble divides by
        // max()+1 and stays below 1.
        return (float)random()/max();
    }

    public double randomDouble()
    {
        return (double)random()/(max()+1);
    }

    public void seed(int nSeed)
    {
        m_nValue = nSeed;
    }

    public int max()
    {
        return 32767;
    }
}
