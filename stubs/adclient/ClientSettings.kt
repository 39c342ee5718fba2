// Stand-in for the Play-services API client's settings (a type only here).
package adclient

class ClientSettings
