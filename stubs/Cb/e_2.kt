// Stand-in for the host's JS-record runtime: marker of a class whose instances are records handed to JS.
package Cb

interface e_2
