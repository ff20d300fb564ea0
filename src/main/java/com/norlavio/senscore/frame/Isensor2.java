/*
 * Declares what a sensor value source exposes: id, epoch, hardware and range strings, the current
 * normalised value as Float or String, and a stored series as a raw ArrayList or a Float array,
 * with calls to enable, reset and clear it. It also has unit and factor setters and a set flag
 * that can be tested and reset together.
 */
package com.norlavio.senscore.frame;

import java.util.ArrayList;

public interface Isensor2
{
	public void				reset_store_brute_normalised_serie();
	public void				set_store_brute_normalised_serie();
	
	public String  			sensor_id();
	public String  			get_epoch();
	public String  			get_hardware();
	public Float   			get_brute_normalised_float_value();
	public String  			get_brute_normalised_string_value();
	
	public ArrayList 		get_brute_normalised_serie();
	public Float[]			get_brute_normalised_serie_array();
	
	public int    			get_decimal();
	public String 			get_unit();
	public void   			set_unit(String unit);
	public Float  			get_factor();
	public void   			set_factor(Float factor);
	public long	  			get_timestamp();
	public String 			get_range();
	public boolean			test_and_reset_value_set();
	public void				reset_value_set();
	public void				clear_brute_normalised_serie();
}
