/*
 * Declares an empty public class that holds no state or behavior.
 */
package com.obvovel.flyingfever;

public class GoogleCloud
{

}
