package com.dormelio.net.httpCommon;

/**
 * This interface is used by the HTTP objects that need sequence numbers from
 * an object that maintains them.
 */
public interface HttpSequenceProvider
{
  /**
   * Returns the next number from the number sequence.
   *
   * @return the next number
   */
  public int nextSequenceNo();
}
