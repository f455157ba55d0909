/*
 * Declares one abstract no-argument void method, foo, for implementers.
 */
package com.garlato.dashlite.activity;

public interface MyInterface {
    
    public void foo ();

}
