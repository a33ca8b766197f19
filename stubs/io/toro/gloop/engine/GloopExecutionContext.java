package io.toro.gloop.engine;

/**
 * Stand-in for the object-model library's service-engine context (a host program that is not
 * rebuilt here). It holds nothing; the response handlers only carry it.
 */
public class GloopExecutionContext {
}
