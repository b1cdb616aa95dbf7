// Replacement for the Daml-LF archive reader, which cannot be had here: reads the packages of a dar
// (../shared/daml-lf/FORMAT.md), with protobuf-java's CodedInputStream doing the wire reading.
package daml.lf

import com.google.protobuf.{ByteString, CodedInputStream, WireFormat}

import java.util.jar.Manifest
import java.util.zip.ZipFile
import scala.collection.mutable
import scala.util.Using

object Dar {
  /** Every package whose dalf the dar's manifest lists; fails with a message naming a malformed dar. */
  def read(path: java.nio.file.Path): List[Package] =
    Using.resource(new ZipFile(path.toFile)) { zip =>
      try {
        val manifest = Option(zip.getEntry("META-INF/MANIFEST.MF"))
          .map(e => new Manifest(zip.getInputStream(e)).getMainAttributes)
          .getOrElse(sys.error("no META-INF/MANIFEST.MF"))
        val dalfs = Option(manifest.getValue("Dalfs")).getOrElse(sys.error("manifest has no Dalfs"))
        dalfs.split(",").map(_.trim).filter(_.nonEmpty).toList.map { name =>
          val entry = Option(zip.getEntry(name)).getOrElse(sys.error(s"missing dalf $name"))
          readDalf(ByteString.readFrom(zip.getInputStream(entry)))
        }
      } catch {
        case e: Exception => throw new IllegalArgumentException(s"Malformed dar $path: ${e.getMessage}", e)
      }
    }

  private def readDalf(bytes: ByteString): Package = {
    val archive        = Msg(bytes)
    val id             = archive.str(4)
    val archivePayload = Msg(archive.bytes(3))
    if (!archivePayload.has(4)) sys.error(s"package $id is not an LF 2 package")
    readPackage(id, archivePayload.msg(4))
  }

  private def readPackage(id: String, pkg: Msg): Package = {
    val strings = pkg.strs(2).toIndexedSeq
    val dnames  = pkg.msgs(3).map(_.ints(1).map(strings).mkString(".")).toIndexedSeq
    val imports = pkg.msg(9).strs(1).toIndexedSeq
    val types   = mutable.ArrayBuffer.empty[Type]

    def packageId(ref: Msg): String =
      if (ref.has(3)) strings(ref.int(3)) else if (ref.has(4)) imports(ref.int(4)) else id
    def tycon(con: Msg): TypeConRef = {
      val module = con.msg(1)
      TypeConRef(packageId(module.msg(1)), dnames(module.int(2)), dnames(con.int(2)))
    }
    // Var, Con and Builtin carry their LF 2.1 arguments in field 2.
    def withArgs(m: Msg)(head: Msg => TypeHead): Type = Type(head(m), m.msgs(2).map(tpe))
    def tpe(t: Msg): Type =
      if (t.has(8)) types(t.int(8))
      else if (t.has(1)) withArgs(t.msg(1))(v => TypeHead.Var(strings(v.int(3))))
      else if (t.has(2)) withArgs(t.msg(2))(c => TypeHead.Con(tycon(c.msg(1))))
      else if (t.has(3)) withArgs(t.msg(3))(b => TypeHead.Builtin(b.int(1)))
      else if (t.has(6)) Type(TypeHead.Nat(CodedInputStream.decodeZigZag64(t.long(6))))
      else if (t.has(9)) {
        val app = t.msg(9)
        val lhs = tpe(app.msg(1))
        lhs.copy(args = lhs.args :+ tpe(app.msg(2)))
      } else Type(TypeHead.Other)
    def fields(f: Msg): List[(String, Type)] = f.msgs(1).map(field => strings(field.int(3)) -> tpe(field.msg(2)))

    // The table is built front to back: an entry refers only to smaller indices.
    pkg.msgs(5).foreach(t => types += tpe(t))
    val modules = pkg.msgs(1).map { module =>
      val dataTypes = module.msgs(4).map { dt =>
        val cons =
          if (dt.has(5)) DataCons.Record(fields(dt.msg(5)))
          else if (dt.has(6)) DataCons.Variant(fields(dt.msg(6)))
          else if (dt.has(7)) DataCons.Enum(dt.msg(7).ints(2).map(strings))
          else DataCons.Interface
        DataType(dnames(dt.int(2)), dt.msgs(3).map(p => strings(p.int(3))), cons)
      }
      val templates = module.msgs(6).map { t =>
        TemplateDef(
          dnames(t.int(1)),
          t.msgs(6).map(c => ChoiceDef(strings(c.int(2)), tpe(c.msg(6).msg(2)), tpe(c.msg(8)))),
        )
      }
      Module(dnames(module.int(1)), dataTypes, templates)
    }
    val metadata = pkg.msg(4)
    Package(id, strings(metadata.int(1)), strings(metadata.int(2)), modules)
  }

  /**
   * The fields of one message by number, in wire order; sub-messages stay bytes until asked for.
   * An absent scalar reads as its default, as proto3 omits defaults.
   */
  private final case class Msg(data: ByteString) {
    private val fields: List[(Int, Any)] = {
      val in  = data.newCodedInput()
      val out = List.newBuilder[(Int, Any)]
      var tag = in.readTag()
      while (tag != 0) {
        WireFormat.getTagWireType(tag) match {
          case WireFormat.WIRETYPE_VARINT           => out += WireFormat.getTagFieldNumber(tag) -> in.readRawVarint64()
          case WireFormat.WIRETYPE_LENGTH_DELIMITED => out += WireFormat.getTagFieldNumber(tag) -> in.readBytes()
          // Fields of the fixed32 and fixed64 wire types are dropped here, so has reports them
          // absent and long reads 0, unlike a protobuf parser, which keeps them.
          case _                                    => in.skipField(tag)
        }
        tag = in.readTag()
      }
      out.result()
    }
    private def all(n: Int): List[Any] = fields.collect { case (`n`, v) => v }

    def has(n: Int): Boolean     = fields.exists(_._1 == n)
    def long(n: Int): Long       = all(n).collect { case v: Long => v }.lastOption.getOrElse(0L)
    def int(n: Int): Int         = long(n).toInt
    def bytes(n: Int): ByteString = all(n).collect { case v: ByteString => v }.lastOption.getOrElse(ByteString.EMPTY)
    def str(n: Int): String      = bytes(n).toStringUtf8
    /**
     * Takes only the last occurrence of field n, whereas protobuf merges repeated occurrences of a
     * singular message field into one message.
     */
    def msg(n: Int): Msg         = Msg(bytes(n))
    def msgs(n: Int): List[Msg]  = all(n).collect { case v: ByteString => Msg(v) }
    def strs(n: Int): List[String] = all(n).collect { case v: ByteString => v.toStringUtf8 }
    /** Repeated int32, packed (one length-delimited run of varints) or not. */
    def ints(n: Int): List[Int] = all(n).flatMap {
      case v: Long => List(v.toInt)
      case v: ByteString =>
        val in = v.newCodedInput()
        Iterator.continually(in).takeWhile(!_.isAtEnd).map(_.readRawVarint64().toInt).toList
    }
  }
}
