/*
 * Engine subclass that counts update ticks so code can schedule runnables a set number of ticks
 * ahead, and tells the pausable game activity whenever the engine starts or stops.
 * scheduleRunnable files a runnable under the tick it should run on; onUpdate advances the counter
 * and queues that tick's runnables to the update thread before the normal update.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;

public class MyEngine extends Engine {
    
    private PausableGameActivity pausableGameActivity;
    
    /**
     * Number of onUpdate calls so far; used as the scheduling key.
     */
    private long iteration;
    private Map<Long, List<Runnable>> scheduledRunnables = new HashMap<Long, List<Runnable>>();
    
    public MyEngine(EngineOptions pEngineOptions, PausableGameActivity pausableGameActivity) {
        super(pEngineOptions);
        this.pausableGameActivity = pausableGameActivity;
    }
    
    @Override
    public void onUpdate(final long pSecondsElapsed) throws InterruptedException {
        // Incremented before the lookup, so a runnable filed under tick t + n runs at the start of
        // that update.
        iteration++;
        
        if(scheduledRunnables.containsKey(iteration)) {
            List<Runnable> runnables = scheduledRunnables.get(iteration);
            
            for(Runnable runnable : runnables) {
                runOnUpdateThread(runnable, false);
            }
        }
        
        super.onUpdate(pSecondsElapsed);
    }
  
    @Override
    protected void onUpdateScene(final float pSecondsElapsed) {
        super.onUpdateScene(pSecondsElapsed);
    }
    
    @Override
    public synchronized void start() {
        super.start();
        pausableGameActivity.onStartEngine();
    }
    
    @Override
    public synchronized void stop() {
        super.stop();
        pausableGameActivity.onStopEngine();
    }
    
    /**
     * Example: at tick 10 an offset of 3 files the runnable under key 13; several runnables under
     * one key run in the order they were added.
     */
    public void scheduleRunnable(long updateOffset, Runnable runnable) {
        long key = iteration + updateOffset;
        
        if(!scheduledRunnables.containsKey(key)) {
            scheduledRunnables.put(key, new ArrayList<Runnable>());
        }
        
        scheduledRunnables.get(key).add(runnable);
    }
}
