/*
 * Holds an empty entry point, so running it does nothing.
 */
package com.cyveno.forom.webservice;

/**
 * Title: 授权管理系统例子
 */
public class PmExample {

    public static void main(String[] args) {
    	
    }

}
