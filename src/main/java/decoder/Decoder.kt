/*
 * Two empty types that decoder events carry as payloads.
 */
package decoder

class DecoderCounters

class ReuseEvaluation
