/*
 * Lowers CPS trees to the low-level CPS form by choosing a bit-level representation for every
 * value: integers carry a low 1 bit, booleans and unit are small constants, and blocks are
 * pointers whose low two bits are 00. Each primitive on tagged values becomes raw arithmetic with
 * shifts and ±1 corrections, built through tempLetL and tempLetP, which bind fresh temporaries.
 * Functions become closures. LetF computes each function's free variables once, closeFun builds
 * code that takes the closure as an extra first argument, and the LetF body allocates and fills
 * one function-tagged block per function. Calls load the code from slot 0, and type tests mask low
 * bits through ifEqLSB.
 */
package l3

import BitTwiddling._
import l3.{ SymbolicCPSTreeModule => H }

/** Translates CPS(L3) to CPS(L3o) */
object CPSDataRepresenter extends (SymbolicCPSTreeModule.Tree => SymbolicCPSTreeModuleLow.Tree) {
  import SymbolicCPSTreeModuleLow.{Tree => LowTree, _}

  /**
   * The object is itself a tree-to-tree function, so applying it just runs transform on the whole
   * tree.
   */
  def apply(tree: H.Tree): LowTree = transform(tree)
  
  /** Generate CPS(L3o) trees from CPS(L3) trees */
  private def transform(tree: H.Tree): LowTree =
    tree match {
      case H.LetL(name, value, body) =>
        value match {
          case IntLit(v) =>
            // Tagging is 2n+1; for example 5 becomes 11 (0b1011). Any value whose top bit matters
            // loses it in the shift.
            LetL(name, v << 1 | 1, transform(body))
          case BooleanLit(v) =>
            val bv = if (v) 1 else 0
            // For true the bits 1,1,1,0 give 0b1110, and for false they give 0b0110, matching the
            // table below.
            LetL(name, bitsToIntMSBF(List(bv, 1, 1, 0)), transform(body))
          case UnitLit =>
            LetL(name, bitsToIntMSBF(List(0, 1, 0)), transform(body))
        }
      // 0b...00: pointers to blocks on the heap (by construction, aligned on 4 bytes)
      // 0b...1: integers
      // 0b010: ()
      // 0b0110: false
      // 0b1110: true
      case H.LetP(name, prim, args, body) =>
        (prim, args) match {
          // The slot count arrives as a tagged integer, so shifting right once untags it; for
          // example tagged 7 gives 3 slots.
          case (L3BlockAlloc(tag), List(s)) =>
            tempLetL(1) { c1 =>
              tempLetP(CPSArithShiftR, List(s, c1)) { us => // get the number of slots in the block
                LetP(name, CPSBlockAlloc(tag), List(us), transform(body))
              }
            }
          // The raw tag is retagged as (t << 1) + 1, reusing the constant 1 both as the shift
          // amount and as the added bit.
          case (L3BlockTag, _) =>
            tempLetP(CPSBlockTag, args) { ut => // get the tag, as a raw number
              tempLetL(1) { c1 =>
                tempLetP(CPSArithShiftL, List(ut, c1)) { ut1 => // shift left 
                  // add 1 in order to get back a tagged integer
                  LetP(name, CPSAdd, List(ut1, c1), transform(body))
                }
              }
            }
          case (L3BlockLength, _) =>
            tempLetP(CPSBlockSize, args) { ul => // get the size, as a raw number
              tempLetL(1) { c1 =>
                tempLetP(CPSArithShiftL, List(ul, c1)) { ul1 => // shift left 
                  // add 1 in order to get back a tagged integer
                  LetP(name, CPSAdd, List(ul1, c1), transform(body))
                }
              }
            }
          // Only the index needs untagging; the block pointer is used as is, and slot contents
          // stay in their tagged form.
          case (L3BlockGet, List(v, i)) =>
            // as with L3BlockAlloc, we have to compute i >> 1
            tempLetL(1) { c1 =>
              tempLetP(CPSArithShiftR, List(i, c1)) { ui =>
                LetP(name, CPSBlockGet, List(v, ui), transform(body))
              }
            }
          // The stored value o is written unchanged, so blocks hold tagged values.
          case (L3BlockSet, List(v, i, o)) =>
            tempLetL(1) { c1 =>
              tempLetP(CPSArithShiftR, List(i, c1)) { ui =>
                LetP(name, CPSBlockSet,List(v, ui, o), transform(body))
              }
            }
          // For example 3 + 4 gives 7 + 9 = 16, and 16 - 1 = 15, which is tagged 7.
          case (L3IntAdd, _) =>
            // (2 * n1 + 1) + (2 * n2 + 1) - 1 = 2 * (n1 + n2) + 1
            tempLetP(CPSAdd, args) { r =>
              tempLetL(1) { c1 =>
                LetP(name, CPSSub, List(r, c1), transform(body))
              }
            }
          // For example 3 - 4 gives 7 - 9 = -2, and -2 + 1 = -1, which is tagged -1.
          case (L3IntSub, _) =>
            // (2 * n1 + 1) - (2 * n2 + 1) + 1 = 2 * (n1 - n2) + 1
            tempLetP(CPSSub, args) { r =>
              tempLetL(1) { c1 =>
                LetP(name, CPSAdd, List(r, c1), transform(body))
              }
            }
          // Subtracting 1 from a leaves the factor 2, so only b needs untagging; for example 3 * 4
          // gives 6 * 4 + 1 = 25, which is tagged 12.
          case (L3IntMul, List(a, b)) =>
            // ((2 * n1 + 1) - 1) * n2 + 1 = 2 * n1 * n2 + 1
            tempLetL(1) { c1 =>
              tempLetP(CPSSub, List(a, c1)) { vx => // get 2 * n1
                tempLetP(CPSArithShiftR, List(b, c1)) { uy => // get n2
                  tempLetP(CPSMul, List(vx, uy)) { ur =>
                    LetP(name, CPSAdd, List(ur, c1), transform(body))
                  }
                }
              }
            }
          // An arithmetic right shift of 2n+1 gives exactly n, negatives included; for example 7 /
          // 2 gives 15 >> 1 = 7, 5 >> 1 = 2, 7 / 2 = 3, retagged as 7.
          case (L3IntDiv, List(a, b)) =>
            // untag both operands, divide, then tag the result again
            tempLetL(1) { c1 =>
              tempLetP(CPSArithShiftR, List(a, c1)) { ux =>
                tempLetP(CPSArithShiftR, List(b, c1)) { uy =>
                  tempLetP(CPSDiv, List(ux, uy)) { ur =>
                    tempLetP(CPSArithShiftL, List(ur, c1)) { ur1 =>
                      LetP(name, CPSAdd, List(ur1, c1), transform(body))
                    }
                  }
                }
              }
            }
          case (L3IntMod, List(a, b)) =>
            // untag both operands, take the remainder, then tag the result again
            tempLetL(1) { c1 =>
              tempLetP(CPSArithShiftR, List(a, c1)) { ux =>
                tempLetP(CPSArithShiftR, List(b, c1)) { uy =>
                  tempLetP(CPSMod, List(ux, uy)) { ur =>
                    tempLetP(CPSArithShiftL, List(ur, c1)) { ur1 =>
                      LetP(name, CPSAdd, List(ur1, c1), transform(body))
                    }
                  }
                }
              }
            }
          // The character code comes back raw, so it is tagged with (c << 1) + 1 like an integer.
          case (L3CharRead, List()) =>
            // tag the character read like an integer
            tempLetP(CPSCharRead, List()) { t1 =>
              tempLetL(1) { c1 =>
                tempLetP(CPSArithShiftL, List(t1, c1)) { t2 =>
                  LetP(name, CPSAdd, List(t2, c1), transform(body))
                }
              }
            }
          case (L3CharPrint, List(a)) =>
            // we do the opposite of reading!
            tempLetL(1) { c1 =>
              tempLetP(CPSArithShiftR, List(a, c1)) { t1 =>
                LetP(name, CPSCharPrint,List(t1), transform(body))
              }
            }
        }
      
      // Continuations and their calls need no change of representation, because their arguments
      // are only names.
      case H.LetK(name, args, contBody, body) =>
        LetK(name, args, transform(contBody), transform(body))
      
      case H.AppK(cont, args) =>
        AppK(cont, args)
        
      case H.LetF(functions, body) =>
        // Each set is turned into a list once, and both closeFun and init use that list, so the
        // slot index where closeFun reads a variable is the same one where init writes it.
        val freeVars: List[List[Symbol]] =
          functions.map(fd => freeVariables(fd).toList)

        val closedFuns: List[FunDef] =
          functions.zip(freeVars).map { case (fd, fv) => closeFun(fd, fv) }
 
        // Pairs each source name, which will name the closure block, with the fresh name of its
        // closed code.
        val names: List[(Name, Name)] =
          functions.map(_.name).zip(closedFuns.map(_.name))
        val init: LowTree =
          // For each function this writes the code name into slot 0 and the free variables into
          // slots 1 onward; for example, f with free variables x and y gets slots cName, x, y. The
          // transformed LetF body comes last.
          names.zip(freeVars).foldRight(transform(body)) {
            case (((name, cName), fvs), body) =>
              (cName :: fvs).zipWithIndex.foldRight(body) {
                case ((fv, i), body) =>
                  tempLetL(i) { iSym =>
                    tempLetP(CPSBlockSet, List(name, iSym, fv)) { _ =>
                      body
                    }
                  }
              }
          }
        // Every block is allocated before any slot is written, so mutually recursive closures can
        // store one another. Each block's size is 1 + free-variable count.
        val create: LowTree =
          names.zip(freeVars).foldRight(init) {
            case (((name, _), fvs), body) =>
              tempLetL(1 + fvs.length) { nSym => // (1 + ...) :: slot for funptr
                LetP(name, CPSBlockAlloc(BlockTag.Function.id), List(nSym), body)
              }
          }
        LetF(closedFuns, create)
      case H.AppF(fun, retC, args) =>
        // slot 0 of the closure holds the code pointer
        tempLetL(0) { zSym =>
          tempLetP(CPSBlockGet, List(fun, zSym)) { codePtr =>
            AppF(codePtr, retC, (fun :: args))
          }
        }
      case H.If(cond, args, thenC, elseC) =>
        (cond, args) match {
          // A function test needs both the pointer bits and the block tag, so it goes through
          // ifTaggedBlock.
          case (L3FunctionP,   List(sym)) =>
            ifTaggedBlock(sym, BlockTag.Function, thenC, elseC)
          case (L3BlockP,   List(sym)) =>
            ifEqLSB(sym, List(0, 0),    thenC, elseC)
          case (L3IntP,     List(sym)) =>
            ifEqLSB(sym, List(1),       thenC, elseC)
          case (L3BoolP,    List(sym)) =>
            ifEqLSB(sym, List(1, 1, 0), thenC, elseC)
          case (L3UnitP,    List(sym)) =>
            ifEqLSB(sym, List(0, 1, 0), thenC, elseC)
          // Tagging as 2n+1 preserves order and equality, so comparisons work directly on tagged
          // values.
          case (L3IntLt, _) => If(CPSLt, args, thenC, elseC)
          case (L3IntLe, _) => If(CPSLe, args, thenC, elseC)
          case (L3Eq, _)    => If(CPSEq, args, thenC, elseC)
          case (L3Ne, _)    => If(CPSNe, args, thenC, elseC)
          case (L3IntGe, _) => If(CPSGe, args, thenC, elseC)
          case (L3IntGt, _) => If(CPSGt, args, thenC, elseC)
        }
      case H.Halt =>
        Halt
    }

  /**
   * Recursive references to the function's own name become envSym, since the closure is itself the
   * environment. Each free variable at index i is then replaced by a load from slot i+1. The
   * foldRight places the first variable's load outermost.
   */
  private def closeFun(fun: H.FunDef, fv: List[Symbol]): FunDef = {
    val closedSym = Symbol.fresh(fun.name.toString)
    val envSym    = Symbol.fresh("env")

    val fixedBody = transform(fun.body).subst(Map(fun.name -> envSym))
    val closedBody =
      fv.zipWithIndex.foldRight(fixedBody) {
        case ((n, i), b) =>
          tempLetL(i + 1) { iSym => // (i+1) because the first slot in the closure is the funptr
            tempLetP(CPSBlockGet, List(envSym, iSym)) { nSym =>
              b.subst(Map(n -> nSym))
            }
          }
      }

    FunDef(closedSym, fun.retK, envSym :: fun.args, closedBody)
  }

  /**
   * Collects the names used but not bound in a tree. LetF removes its own function names from both
   * its body and its functions.
   */
  private def freeVariables(tree: H.Tree): Set[Symbol] = tree match {
    case H.LetL(name, value, body) =>
      freeVariables(body) - name
    case H.LetP(name, prim, args, body) =>
      (freeVariables(body) - name) ++ args
    case H.LetK(name, args, contBody, body) =>
      freeVariables(body) ++ (freeVariables(contBody) -- args)
    case H.LetF(functions, body) =>
      val functionsNames = functions.map(_.name)
      val freeVarsOfFunctions = functions.flatMap(freeVariables)
      (freeVariables(body) ++ freeVarsOfFunctions) -- functionsNames
    case H.AppK(cont, args) =>
      args.toSet
    case H.AppF(fun, retC, args) =>
      args.toSet + fun
    case H.If(cond, args, thenC, elseC) =>
      args.toSet
    case H.Halt => Set.empty[Name]
  }
  /**
   * A function's own name and its parameters are bound inside it, so they are not free.
   */
  private def freeVariables(fun: H.FunDef): Set[Symbol] =
    (freeVariables(fun.body) - fun.name) -- fun.args

  /**
   * Both helpers bind a fresh temporary and pass its name to the builder, which returns the rest
   * of the tree.
   */
  private def tempLetL(v: Int)(body: Name => LowTree): LowTree = {
    val tempSym = Symbol.fresh("t")
    LetL(tempSym, v, body(tempSym))
  }
  private def tempLetP(p: ValuePrimitive, args: List[Name])(body: Name => LowTree): LowTree = {
    val tempSym = Symbol.fresh("t")
    LetP(tempSym, p, args, body(tempSym))
  }

  /**
   * The mask has as many ones as bits has entries. For a boolean test, List(1,1,0) gives mask 7
   * and value 6, and true (14) & 7 = 6, so control reaches tK.
   */
  private def ifEqLSB(arg: Name, bits: List[Int], tK: Name, eK: Name): LowTree =
    tempLetL(bitsToIntMSBF(bits.map(_ => 1))) { mask =>
      tempLetP(CPSAnd, List(arg, mask)) { masked =>
        tempLetL(bitsToIntMSBF(bits)) { value =>
          If(CPSEq, List(masked, value), tK, eK)
        }
      }
    }

  /**
   * The low-bit check runs first and jumps to checkTagK only for pointer-shaped values, so
   * CPSBlockTag is applied only to values whose low two bits are 00.
   */
  private def ifTaggedBlock(arg: Name, tag: BlockTag.Value, tK: Name, eK: Name): LowTree = {
    val checkTagK = Symbol.fresh("k")
    LetK(checkTagK, Nil, {
      tempLetL(tag.id) { tagSym =>
        tempLetP(CPSBlockTag, List(arg)) { blockTag =>
          If(CPSEq, List(tagSym, blockTag),
              tK, eK)
        }
      }
    },
      ifEqLSB(arg, List(0, 0), checkTagK, eK)
    )
  }
}
