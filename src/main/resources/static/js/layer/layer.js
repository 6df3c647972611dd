// layer.js: loaded by its pages, which call none of its functions by name.
