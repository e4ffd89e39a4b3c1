/*
 * Mode constants a TimePage is configured with; they carry no data beyond their names and order.
 */
package app.ui.pages;

/**
 * Which kinds of time a TimePage offers: with or without a delay after another time, or weekdays
 * only.
 */
public enum TimeSelectionMode {
    TimeSelectionAfterNotAllowed,
    TimeSelectionAfterAllowed,
    TimeSelectionOnlyWeekdays
}
