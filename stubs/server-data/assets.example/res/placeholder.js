/* Stand-in resource from stubs/server-data: the SDK caches it by its __ctx__.resources key and injects it into web views. The script libraries those keys name are not provided here. */
