package com.privalio.gpstracking.Model.Report;

import com.privalio.gpstracking.Model.Position;

/**
 * One point of a route report: a position of the device in the requested period.
 */
public class Route extends Position {
}
