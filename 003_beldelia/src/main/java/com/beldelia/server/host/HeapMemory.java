/*
 * Tracks JVM heap usage: set stores the used, committed and max byte counts and recalculates used
 * as a percentage of max, adding it to a sliding window whose running total gives the five-minute
 * average.
 */
package com.beldelia.server.host;

import java.util.LinkedList;

public class HeapMemory 
{
    public LinkedList<Double> listHeap = new LinkedList<>();
    private volatile long used=0;
    private volatile long committed=0;
    private volatile long max=0;
    public volatile double heapPercentage = 0.0;
    private volatile long tick=0;
    private volatile double calcTotalHeap5Min = 0.0;
    private volatile double heapAverage5Min = 0.0;

    
    public HeapMemory()
    {
    	
    }
    public void set(long used,long committed,long max)
    {
    	this.used=used;
    	this.committed=committed;
    	this.max=max;
    	this.calculate();
    }
    
   
    
    public void calculate() 
    {
        // If used or max is below 1, for example when max is undefined, the percentage is set to
        // 0.
        if(this.used>=1 && this.max>=1)
        this.heapPercentage = (Long.valueOf(used).doubleValue() / Long.valueOf(max).doubleValue()) * 100;
        else heapPercentage=0;


        this.listHeap.add(this.heapPercentage);
        this.calcTotalHeap5Min+=this.heapPercentage;

        this.tick++;
        // Trimming starts at the 30th sample, so the list settles at 29 values while the average
        // still divides by 30; 29 samples of 50% give 1450 / 30 ≈ 48.3.
        if(this.tick >=30)
        this.calcTotalHeap5Min-=this.listHeap.remove();

        this.heapAverage5Min = this.calcTotalHeap5Min/30.0;

    }
    public double heapAverage5Min()
    {
        return this.heapAverage5Min;
    }
    public long used()
    {
    	return this.used;
    }
    public long committed()
    {
    	return this.committed;
    }
    public long max()
    {
    	return this.max;
    }

}
