// Stand-in for the host's typed entity layer: link delete policies (see README: not applied).
package kotlinx.dnq.link

enum class OnDeletePolicy { CLEAR, CASCADE }
