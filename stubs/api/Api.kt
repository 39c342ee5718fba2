// Stand-in for the Play-services API client and its connection callbacks (types only here).
package api

interface ApiClient

interface ConnectionCallbacks

interface ConnectionFailedListener
