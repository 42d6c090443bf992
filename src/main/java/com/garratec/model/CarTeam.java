/*
 * Declares an empty model class with no fields or methods.
 */
package com.garratec.model;

public class CarTeam {
}
