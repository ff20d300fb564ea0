/*
 * Serves as a base for per-pod tasks, storing a task name, the pod identifier and its connector at
 * construction; subclasses must still supply onFrame from SensorDataListener.
 */
package com.norlavio.senscore.podserver;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.pod.PodConnector;

public abstract class AbstractPodTask implements SensorDataListener {
	
	protected String name;
  protected IpodUID uid;
  protected PodConnector connector;
    
  protected AbstractPodTask(String taskName, IpodUID podUid, PodConnector podConnector) {
    setName(taskName);
    this.uid = podUid;
    this.connector = podConnector;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
}
