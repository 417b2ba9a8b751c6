/*
 * Thread list whose single-argument add synchronizes on the list; other methods do not.
 */
package ua.renlalix.payoneclicklib.model;

import java.util.LinkedList;

public class ThreadList<E extends Thread> extends LinkedList<E> {

    public synchronized boolean add(E object) {

        return super.add(object);
    }

}
