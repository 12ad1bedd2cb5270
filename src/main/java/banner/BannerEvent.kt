/*
 * An empty event type that carries no data.
 */
package banner

class BannerEvent
